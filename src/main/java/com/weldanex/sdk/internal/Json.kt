package com.weldanex.sdk.internal

import org.json.JSONObject

internal object Json {
    /**
     * The JSON text of [fields] in their order; a nested map becomes an object and a list an array.
     */
    fun objectOf(fields: Map<String, Any?>): String = JSONObject(fields).toString()
}
