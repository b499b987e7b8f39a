/*
 * Turns the JSON text handed to each TVListener callback into typed values and passes them to an
 * overridable hook. Every callback is final: it parses the text with parseJson and returns at once
 * when that yields null. Otherwise it reads its fields and only then calls its matching handle or
 * update method, whose default body is empty. Subclasses change behaviour by overriding those
 * hooks alone. An exception thrown while reading fields or inside a hook ends in the callback's
 * own catch and does not reach the caller.
 */
package com.xyz.module.tvbus

import android.os.RemoteException
import com.tvbus.engine.TVCore
import com.tvbus.engine.TVListener
import com.xyz.base.utils.L
import org.json.JSONObject

abstract class AbstractTvListener : TVListener {

    final override fun onInfo(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            // Each get throws when its key is absent, and toInt throws on text such as "1.5", so
            // one missing or non-integer field skips updateStats for the whole message.
            val buffer = jsonObject["buffer"].toString().toInt()
            val downloadRate = jsonObject["download_rate"].toString().toInt()
            val downloadTotal = jsonObject["download_total"].toString().toInt()
            val hlsLastConn = jsonObject["hls_last_conn"].toString().toInt()
            val uploadRate = jsonObject["upload_rate"].toString().toInt()
            val uploadTotal = jsonObject["upload_total"].toString().toInt()
            L.info("onInfo >>>>> buffer: $buffer, download_rate: $downloadRate, download_total: $downloadTotal, " +
                    "hls_last_conn: $hlsLastConn, upload_rate: $uploadRate, upload_total: $uploadTotal, json: $result")
            updateStats(buffer, downloadRate, hlsLastConn, uploadRate, uploadTotal)
        } catch (e: Throwable) {
        }
    }

    final override fun onInited(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            val auth = jsonObject["auth"].toString().toInt()
            val mkcache = jsonObject["mkcache"].toString().toInt()
            val tvcore = jsonObject["tvcore"].toString().toInt()
            // A message without extra_errno still reaches handleInited with 0 in its place; auth,
            // mkcache and tvcore are required.
            val extraErrno = if (jsonObject.has("extra_errno")) jsonObject["extra_errno"].toString().toInt() else 0
            L.info("onInited >>>>> auth: ${TVCore.getInstance().err2String(auth)}[$auth], mkcache: ${TVCore.getInstance().err2String(mkcache)}[$mkcache], tvcore: ${TVCore.getInstance().err2String(tvcore)}[$tvcore], extraErrno: $extraErrno, json: $result")
            // A RemoteException from handleInited is caught below together with parse errors, and
            // its message and the raw text go to L.error.
            handleInited(auth, mkcache, tvcore, extraErrno)
        } catch (e: Throwable) {
            L.error("onInited err : ${e.message}.  >>>$result<<<")
        }
    }

    final override fun onPrepared(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            // Each key is read in its own try, so an absent hls or http key becomes null and does
            // not abort the callback.
            val hlsError: String? = try {
                jsonObject["hls"].toString()
            } catch (e: Throwable) {
                null
            }
            val httpError: String? = try {
                jsonObject["http"].toString()
            } catch (e: Throwable) {
                null
            }
            L.info("onPrepared >>>>> hls: $hlsError, http: $httpError, json: $result")
            handlePrepared(hlsError, httpError)
        } catch (e: Throwable) {
        }
    }

    final override fun onQuit(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            // If errno is missing or not an integer, handleQuit is not called.
            val errno = jsonObject["errno"].toString().toInt()
            L.info("onQuit >>>>> errno: ${TVCore.getInstance().err2String(errno)}[$errno], json: $result")
            handleQuit(errno)
        } catch (e: Throwable) {
        }
    }

    final override fun onStart(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            // address and mkcache are taken as text, so any value type is accepted, while peers
            // must parse as an integer for handleStart to run.
            val address = jsonObject["address"].toString()
            val mkcache = jsonObject["mkcache"].toString()
            val peers = jsonObject["peers"].toString().toInt()
            L.info("onStart >>>>> address: $address, mkcache: $mkcache, peers: $peers, json: $result")
            handleStart(address, mkcache, peers)
        } catch (e: Throwable) {
        }
    }

    final override fun onStop(result: String) {
        val jsonObject = parseJson(result) ?: return
        try {
            val errno = jsonObject["errno"].toString().toInt()
            // As in onInited, a missing extra_errno defaults to 0.
            val extraErrno = if (jsonObject.has("extra_errno")) jsonObject["extra_errno"].toString().toInt() else 0
            L.info("onStop >>>>> errno: ${TVCore.getInstance().err2String(errno)}[$errno], extra_errno: $extraErrno, json: $result")
            handleStop(errno, extraErrno)
        } catch (e: Throwable) {
            L.error("onStop err : ${e.message}.  >>>$result<<<")
        }
    }

    /**
     * Returns null for malformed or empty text instead of throwing, which lets each callback leave
     * through its elvis return before touching any field.
     */
    private fun parseJson(jsonObjectString: String): JSONObject? {
        return try {
            JSONObject(jsonObjectString)
        } catch (e: Throwable) {
            L.error("Parse json err : ${e.message}.  >>>$jsonObjectString<<<")
            null
        }
    }

    /**
     * Default hooks do nothing, so a subclass only sees the events whose hooks it overrides.
     */
    open fun updateStats(buffer: Int, downloadRate: Int, hlsLastConn: Int, uploadRate: Int, uploadTotal: Int) {
    }

    @Throws(RemoteException::class)
    open fun handleInited(auth: Int, mkcache: Int, tvcore: Int, extraErrno: Int) {
    }

    @Throws(RemoteException::class)
    open fun handlePrepared(hlsError: String?, httpError: String?) {
    }

    open fun handleQuit(errno: Int) {
    }

    open fun handleStart(address: String, mkcache: String, peers: Int) {
    }

    @Throws(RemoteException::class)
    open fun handleStop(errno: Int, extraErrno: Int) {
    }
}
