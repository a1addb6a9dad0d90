/*
 * Reads an Article from a JSON object by hand, keeping the author, title and type and treating
 * every other field as content.
 */
package cen.xiaoyuan.apaters

import cen.xiaoyuan.data.Article
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class ArticleTypeAdapter : TypeAdapter<Article>() {
    override fun write(out: JsonWriter, value: Article) {}

    override fun read(ins: JsonReader): Article {
        ins.beginObject()
        var author = ""
        var title = ""
        var content = ""
        var type = 0
        while (ins.hasNext()) {
            // Any other name is read as a string into content, so with several extra fields the
            // last one wins.
            when (ins.nextName()) {
                // The id is consumed but not kept
                "id" -> ins.nextInt()
                "author" -> author = ins.nextString()
                "title" -> title = ins.nextString()
                "type" -> type = ins.nextInt()
                else -> content = ins.nextString()
            }
        }
        ins.endObject()
        // The id is replaced by 0L, and missing fields fall back to empty text or type 0.
        return Article(0L, author, title, type, content)
    }
}
