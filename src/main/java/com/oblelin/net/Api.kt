/*
 * Posts form or multipart requests to endpoints under a shared base URL, then unwraps a JSON
 * envelope whose code field decides the outcome. Each request builds a fresh Api and OkHttpClient
 * and sends synchronously. Non-2xx status, unparseable bodies and I/O failures become HttpError,
 * and code 300 becomes ApiError carrying the msg field. call and callList turn these errors into
 * null, while upload lets them reach its caller. baseUrl must be set before any request, since
 * url() dereferences it with !!.
 */
package com.oblelin.net

import android.util.Log
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File

class Api(val name:String){
    companion object {
        const val TAG = "http"
        /**
         * Held in the companion, so one assignment applies to every later request from any
         * instance.
         */
        private var _baseUrl:String? = null
        var baseUrl: String?
            get() = _baseUrl
            set(value) {
                _baseUrl = value
            }

        private var _baseWSUrl:String? = null
        var baseWSUrl: String?
            get() = _baseWSUrl
            set(value) {
                _baseWSUrl = value
            }

        /**
         * Envelope field names: code selects the outcome, data holds the payload when code is 1,
         * and msg holds the text when code is 300.
         */
        private const val  codeKey = "code"
        private const val  dataKey = "data"
        private const val  timeKey = "time"
        private const val  msgKey = "msg"
        /**
         * Builds a throwaway Api for the endpoint name and returns null on any failure, as the
         * member call does.
         */
        fun call(api:String, params:Map<String, Any?>?):JSONObject?{
            return Api(api).call(params)
        }

        fun callList(api:String, params:Map<String, Any?>?):JSONArray?{
            return Api(api).callList(params)
        }

        /**
         * Unlike call and callList, errors from the private upload are not caught here, so
         * HttpError or ApiError reach the caller.
         */
        fun upload(api:String, params:Map<String, Any?>?, file:String, mediaType:String = "image/jpeg"):JSONObject?{
            return Api(api).upload(params, file, mediaType)
        }
    }

    /**
     * Joins base and endpoint with one slash, e.g. base "srv" and name "user/info" give
     * "srv/user/info".
     */
    fun url():String{
        return "${baseUrl!!.trimEnd(*charArrayOf())}/${name.trimStart(*charArrayOf())}"
    }

    /**
     * T only drives an unchecked cast of the data field, so a type mismatch surfaces where the
     * caller assigns the result, e.g. inside call's try block.
     */
    private fun <T> _call(params:Map<String, Any?>?) :T? {
        val client = OkHttpClient()
        val formBodyBuilder = FormBody.Builder()
        // Each value is sent as its toString(), so a null value goes out as the text "null".
        for (k in params?.keys ?: emptySet()){
            formBodyBuilder.add(k, params?.get(k).toString())
        }
        var url = url()
        Log.i(TAG, "request ${url}\n${params}")

        val request:Request = Request.Builder()
            .url(url)
            .post(formBodyBuilder.build())
            .build()
        try {
            // execute() blocks until the response arrives, so this must not run on Android's main
            // thread.
            val response =client.newCall(request).execute()
            Log.i(TAG, "status:${response.code()}")
            // On a non-2xx status the body is never read, so the response is closed before
            // throwing.
            if (!response.isSuccessful) {
                response.close()
                throw HttpError(response.code(), response.message())
            }
            else{
                val responseBody = response.body()
                val dataString = responseBody?.string()
                Log.i(TAG, dataString?:"")

                val json = JSONObject.parseObject(dataString)
                if (json != null){
                    // getIntValue yields 0 when code is missing, so a body like {"msg":"x"} takes
                    // neither branch and ends in return null.
                    val code = json.getIntValue(codeKey)
                    // Example: {"code":1,"data":[1,2]} returns the array [1,2];
                    // {"code":300,"msg":"denied"} throws ApiError(300, "denied"); any other code
                    // falls through.
                    if(code == 1){
                        return json.get(dataKey) as T
                    }
                    else {
                        if(code == 300) {
                            var msg: String
                            try {
                                msg = json.getString(msgKey)
                            } catch (e: JSONException) {
                                msg = "unknow error"
                            }
                            throw ApiError(code, msg)
                        }

                    }
                }
                else{
                    throw HttpError(500, "error format")
                }
            }
        }
        catch (e: JSONException){
            throw HttpError(500, "error data format")
        }
        catch (e: Exception){
            // HttpError and ApiError thrown above pass through unchanged; anything else, such as
            // an IOException from execute(), becomes HttpError(500, "io error").
            throw if (e is HttpError || e is ApiError) e else HttpError(500, "io error")
        }
        // Reached only when the envelope code is neither 1 nor 300.
        return null

    }

    /**
     * Sends the file as multipart part "file" under its own file name and the given media type,
     * with each param as a text part. Response handling mirrors _call, but data is read as a
     * JSONObject.
     */
    private fun upload(params:Map<String, Any?>?, file:String, mediaType:String = "image/jpeg"):JSONObject?{
        val client = OkHttpClient()
        val f = File(file)
        val body = RequestBody.create(MediaType.parse(mediaType), f)
        val formBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM).
            addFormDataPart("file", f.name, body)
        for (k in params?.keys ?: emptySet()){
            formBodyBuilder.addFormDataPart(k, params?.get(k).toString())
        }

        var url = url()
        Log.i(TAG, "request ${url}\n${params}")

        val request:Request = Request.Builder()
            .url(url)
            .post(formBodyBuilder.build())
            .build()
        try {
            val response =client.newCall(request).execute()
            Log.i(TAG, "status:${response.code()}")
            if (!response.isSuccessful) {
                response.close()
                throw HttpError(response.code(), response.message())
            }
            else{
                val responseBody = response.body()
                val dataString = responseBody?.string()
                Log.i(TAG, dataString?:"")
                val json = JSONObject.parseObject(dataString)
                if (json != null){
                    val code = json.getIntValue(codeKey)
                    if(code == 1){
                        return json.getJSONObject(dataKey)
                    }
                    else {
                        if(code == 300) {
                            var msg: String
                            try {
                                msg = json.getString(msgKey)
                            } catch (e: JSONException) {
                                msg = "unknow error"
                            }
                            throw ApiError(code, msg)
                        }

                    }
                }
                else{
                    throw HttpError(500, "error format")
                }
            }
        }
        catch (e: JSONException){
            throw HttpError(500, "error data format")
        }
        catch (e: Exception){
            throw if (e is HttpError || e is ApiError) e else HttpError(500, "io error")
        }
        // Reached only when the envelope code is neither 1 nor 300.
        return null

    }

    /**
     * Every exception, including HttpError and ApiError, is printed and turned into null. A null
     * result therefore cannot tell a failure apart from an envelope code other than 1.
     */
    fun call(params:Map<String, Any?>?):JSONObject?{
        var result:JSONObject?
        try {
            result = _call<JSONObject>(params)
        }
        catch (e:Exception){
            e.printStackTrace()
            return null
        }

        return result

    }

    /**
     * Same as call, but the data field is expected to be a JSON array.
     */
    fun callList(params:Map<String, Any?>?):JSONArray?{
        var result:JSONArray?
        try {
            result = _call<JSONArray>(params)
        }
        catch (e:Exception){
            e.printStackTrace()
            return null
        }
        return result
    }


}
