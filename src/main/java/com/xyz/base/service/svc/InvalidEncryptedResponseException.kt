/*
 * Bad-response error with the fixed code E200002 and a JSON message keyed by language tag.
 */
package com.xyz.base.service.svc

class InvalidEncryptedResponseException :
        BadResponseException("E200002", """{"zh-CN":"数据异常","zh-TW":"數據異常","zh-HK":"數據異常","en":"Abnormal data","in":"Data tidak normal","ms":"Data tidak normal","fil":"Hindi normal na data","th":"ข้อมูลผิดปกติ"}""")
