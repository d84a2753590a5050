/*
 * @Url supplies the path for each call, and @Streaming leaves the body unbuffered, so large files
 * are not held whole in memory.
 */
package com.alvavex.svenbenny.mibkit.interfaces;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service that fetches a file by its path (and query) relative to the base URL.
 */
public interface DownloadInterface {
    @Streaming
    @GET
    Call<ResponseBody> downloadFileByUrl(@Url String fileUrl);
}
