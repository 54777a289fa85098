package com.torbedex.app.network.response

/**
 * 返回空数据
 */
class EmptyResponse
