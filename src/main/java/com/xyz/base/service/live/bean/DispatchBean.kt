package com.xyz.base.service.live.bean

import java.io.Serializable

/**
 * A dispatched play URL with the hosts and domains that serve it.
 */
class DispatchBean : Serializable {
    val url: String = ""
    val hosts: MutableList<HostsBean> = mutableListOf()
    val domain: List<DomainBean> = emptyList()

    class HostsBean : Serializable {
        val hosts: String = ""
    }

    class DomainBean : Serializable {
        val domain: String = ""
    }
}
