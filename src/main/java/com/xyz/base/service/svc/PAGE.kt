package com.xyz.base.service.svc

import java.io.Serializable

/**
 * One page of a paged list.
 */
class PAGE<T> : Serializable {
    var pageNo: Int = 0
    var pageSize: Int = 0
    var totalCount: Int = 0
    var pageContent: List<T> = emptyList()
}
