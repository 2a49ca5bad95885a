package com.melneto.mstojs2.net

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * 请求体转成 JSON，非 ASCII 字符写成 \uXXXX（[CloudBase.escapeUnicode]）。
 * 响应体不处理（基类返回 null），交给后面的 Gson 转换器。
 */
class UnicodeEscapingConverterFactory(private val gson: Gson) : Converter.Factory() {

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> = Converter<Any?, RequestBody> { value ->
        CloudBase.escapeUnicode(gson.toJson(value, type)).toRequestBody(JSON)
    }

    private companion object {
        val JSON = "application/json; charset=UTF-8".toMediaType()
    }
}
