package com.mivorio.dev661033.app727779;

/**
 * The bound offline cache (see MetadataLoader).
 */
public interface AudioCacheClient {
}
