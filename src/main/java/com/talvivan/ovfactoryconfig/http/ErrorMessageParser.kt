/*
 * Turns a failed Retrofit response into a short message for display. Codes 500 to 599 give a fixed
 * text. Otherwise the error body is read and returned, and a JSON array is reduced to its first
 * element. If reading or parsing fails, a 404 gives a not-found text with the request URL, and any
 * other code gives a generic text.
 */
package com.talvivan.ovfactoryconfig.http

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import timber.log.Timber
import java.io.IOException

object ErrorMessageParser {
    fun parseErrorMessage(response: retrofit2.Response<*>): String {
        if (response.code() in 500..599) {
            return "Server Error"
        }
        return try {
            if (response.errorBody() == null) {
                return "Error parsing response"
            }
            var responseString: String = response.errorBody()?.string()!!
            val json = JSONTokener(responseString).nextValue()
            if (json is JSONObject) {
                val jsonObject = JSONObject(responseString)
                responseString = jsonObject.toString()
            } else if (json is JSONArray) {
                val jsonArray = JSONArray(responseString)
                // For a body like ["bad serial"] the message becomes bad serial, while an empty
                // array throws JSONException and ends in the catch branch.
                responseString = jsonArray.getString(0)
            }
            responseString
        } catch (e: JSONException) {
            if (response.code() == 404) {
                "Not found " + response.raw().request.url.toString()
            } else {
                Timber.d("Error parsing error response message: ${e.message}")
                "Error Parsing Response"
            }
        }catch (e: IOException) {
            if (response.code() == 404) {
                "Not found " + response.raw().request.url.toString()
            } else {
                Timber.d("Error parsing error response message: ${e.message}")
                "Error Parsing Response"
            }
        }
    }
}
