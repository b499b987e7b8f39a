/*
 * Fetches a Glide image URL over OkHttp as an InputStream. loadData builds the request and
 * enqueues it, and OkHttp then calls onFailure or onResponse on this same object, which pass the
 * result to the Glide callback stored in loadData. The response body and stream are kept in fields
 * so cleanup can close them, and cleanup also clears the callback so no result is delivered after
 * it.
 */
package com.xyz.base.app.ext.glide

import android.util.Log
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.ContentLengthInputStream
import com.bumptech.glide.util.Preconditions
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class OkHttpStreamFetcher(private val client: Call.Factory, private val url: GlideUrl) :
    DataFetcher<InputStream>, Callback {
    private var callback: DataFetcher.DataCallback<in InputStream>? = null
    private var responseBody: ResponseBody? = null
    private var stream: InputStream? = null
    @Volatile private var call: Call? = null

    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    override fun cleanup() {
        // A failure to close the stream is ignored, so the body below is still closed.
        try {
            if (stream != null) {
                stream!!.close()
            }
        } catch (e: IOException) {
            // Ignored
        }

        if (responseBody != null) {
            responseBody!!.close()
        }

        callback = null
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun loadData(priority: Priority, callback: com.bumptech.glide.load.data.DataFetcher.DataCallback<in InputStream>) {
        val requestBuilder = Request.Builder().url(url.toStringUrl())
        val headers = url.headers
        // Copies every GlideUrl header onto the OkHttp request.
        val headerIterator = headers.entries.iterator()

        while(headerIterator.hasNext()) {
            val headerEntry = headerIterator.next()
            val key = headerEntry.key
            requestBuilder.addHeader(key, headerEntry.value)
        }

        val request = requestBuilder.build()
        this.callback = callback
        val call = this.client.newCall(request)
        // enqueue runs the call asynchronously, and its result arrives through the Callback
        // methods below.
        call.enqueue(this)
        this.call = call
    }

    override fun getDataSource(): DataSource {
        return DataSource.REMOTE
    }

    override fun onFailure(call: Call, e: IOException) {
        if (Log.isLoggable("OkHttpFetcher", 3)) {
            Log.d("OkHttpFetcher", "OkHttp failed to obtain result", e)
        }

        this.callback?.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        responseBody = response.body()
        if (response.isSuccessful()) {
            val contentLength = Preconditions.checkNotNull(
                responseBody
            ).contentLength()
            // Wraps the body stream with the length the response reports, so Glide can compare the
            // bytes read against it.
            val stream = ContentLengthInputStream.obtain(responseBody!!.byteStream(), contentLength)
            this.stream = stream
            this.callback?.onDataReady(stream)
        } else {
            // A response that is not successful is reported as an HttpException with its status
            // message and code, and the body is still kept for cleanup.
            this.callback?.onLoadFailed(HttpException(response.message(), response.code()))
        }
    }
}
