package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.utils.SysPropUtil

/**
 * Public DNS-over-HTTPS (JSON) servers. A system property can point each at another server.
 */
object CloudflareDns : HttpsDns("Cloudflare", "https://cloudflare-dns.com/dns-query") {
    override fun getUrl(): String = SysPropUtil.getProperty("persist.sys.doh_cloudflare_url", super.getUrl())
}

object GoogleDns : HttpsDns("Google", "https://dns.google/resolve") {
    override fun getUrl(): String = SysPropUtil.getProperty("persist.sys.doh_google_url", super.getUrl())
}
