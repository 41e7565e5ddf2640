package com.mivorio.dev661033.app727779;

/**
 * The offline cache as the player screens hold it once bound: AudioCacheService implements it.
 * AudioCacheClient and AudioCacheListener are the other names the screens give it.
 */
public interface MetadataLoader extends AudioCacheClient, AudioCacheListener {
}
