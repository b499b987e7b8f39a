/*
 * Bad-response error with the fixed code E200003 whose message is a JSON object keyed by language
 * tag; BadResponseException localizes it whenever retMsg or message is read.
 */
package com.xyz.base.service.svc

class InvalidNetworkResponseException :
        BadResponseException("E200003", """{"zh-CN":"网络异常，请更换其它网络","zh-TW":"網絡異常，請更換其它網絡","zh-HK":"網絡異常，請更換其它網絡","en":"The network is abnormal, please change another network","in":"Jaringan tidak normal, harap ubah jaringan lain","ms":"Rangkaian tidak normal, sila ubah rangkaian lain","fil":"Abnormal ang network, mangyaring palitan ang isa pang network","th":"เครือข่ายผิดปกติโปรดเปลี่ยนเครือข่ายอื่น"}""")
