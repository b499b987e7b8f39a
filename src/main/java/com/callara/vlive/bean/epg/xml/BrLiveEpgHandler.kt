/*
 * Builds a BrLiveEpg from SAX events: startElement creates the tree and adds a fresh node for each
 * element, and characters appends text to the node named by the last opened tag. A tv element must
 * arrive first, because every other branch goes through epg and does nothing while it is null.
 * Child elements attach to the last programme or display-name added.
 */
package com.callara.vlive.bean.epg.xml

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class BrLiveEpgHandler : DefaultHandler() {

    private var currentTag: String? = null
    val brLiveEpg: BrLiveEpg? get() = epg
    private var epg: BrLiveEpg? = null


    override
    fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // currentTag changes only here, so characters sends text to the most recently opened tag.
        currentTag = qName
        when (qName) {
            null -> {}
            "tv" -> epg = BrLiveEpg(Channel(), ArrayList())
            "channel" -> {
                // displayNames is replaced with an empty list, dropping names gathered for any
                // earlier channel.
                epg?.channel?.id = attributes?.getValue("id")
                epg?.channel?.displayNames = ArrayList()
            }
            "display-name" -> epg?.channel?.displayNames?.add(DisplayName())
            "programme" -> epg ?.programmes ?.add(
                BrLiveEpgProgram(
                    attributes?.getValue("start"),
                    attributes?.getValue("stop"),
                    attributes?.getValue("channel"),
                    Title(),
                    SubTitle(),
                    Desc(),
                    Category()))

            //title,sub-title,desc,category是programme下的子元素，写入最后添加的programme
            //设置语言
            "title" -> epg?.programmes?.lastOrNull()?.title = Title(attributes?.getValue("lang"))
            "desc" -> epg?.programmes?.lastOrNull()?.desc = Desc(attributes?.getValue("lang"))
            "category" -> epg?.programmes?.lastOrNull()?.category = Category(attributes?.getValue("lang"))
            "sub-title" -> epg?.programmes?.lastOrNull()?.subTitle = SubTitle(attributes?.getValue("lang"))
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        val text = String(ch, start, length)
        // Indentation between tags is dropped; a text run may come in several calls, so each
        // branch appends rather than replaces.
        if (text.isBlank()) return
        when (currentTag) {
            "display-name" -> epg?.channel?.displayNames?.lastOrNull()?.let { it.text = (it.text ?: "") + text }

            //文本写入最后添加的programme（display-name写入最后添加的那个）
            "title" -> epg?.programmes?.lastOrNull()?.title?.let { it.text = (it.text ?: "") + text }
            "desc" -> epg?.programmes?.lastOrNull()?.desc?.let { it.text = (it.text ?: "") + text }
            "category" -> epg?.programmes?.lastOrNull()?.category?.let { it.text = (it.text ?: "") + text }
            "sub-title" -> epg?.programmes?.lastOrNull()?.subTitle?.let { it.text = (it.text ?: "") + text }
        }
    }
}
