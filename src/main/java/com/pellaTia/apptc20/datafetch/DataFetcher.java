/*
 * Starts the download from its own constructor, so creating a subclass instance is enough to fetch
 * url into the cache file nomeCache. The cache name and the force flag are handed to
 * HttpToFileTask before execute runs.
 */
package com.pellaTia.apptc20.datafetch;

import android.content.Context;

import com.pellaTia.androidAppUtils.HttpToFileTask;

/**
 * Downloads url into dirPath/nomeCache at once and hands the file to doWithFile.
 */
public abstract class DataFetcher extends HttpToFileTask {

    public DataFetcher(String dirPath, String url, Context context, boolean forzaDownload, String nomeCache) {
        super(dirPath, nomeCache, context, forzaDownload);
        execute(url);
    }
}
