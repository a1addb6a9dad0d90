/*
 * Keeps only characters in U+4E00–U+9FA5, or stretches a string to fill a canvas. split gets a
 * width from canvasWidth/size, then either repeats each character (in pairs via foreach when
 * divide is set) or cuts space-padded chunks with getStrList and doubles each chunk.
 */
package cen.xiaoyuan

import java.util.regex.Pattern

/** 读取字符串中的所有汉字*/
fun String.patternZh():String{
    // The optional quantifier lets find() also match empty strings at other characters, and the
    // blank check skips them.
    val matcher = Pattern.compile("[\u4E00-\u9FA5]?", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
        .matcher(this)
    val buffer = StringBuffer(0)
    while (matcher.find()) {
        if (matcher.group().isNotBlank()){
            buffer.append(matcher.group())
        }
    }
    return buffer.toString()
}

/**分离文字*/
fun String.split(single:Boolean,ignoreSymbol:Boolean,size:Int,canvasWidth:Int,divide:Boolean=false): String {
    if (size==0 || canvasWidth==0){return this}
    // With canvasWidth 100 and size 30, offset is 3, so "ab" becomes "aaabbb" in single mode.
    val maxPageW=canvasWidth/size
    val offset=if(maxPageW*size>canvasWidth)maxPageW-1 else maxPageW
    if(offset==0) return this
    val builder=StringBuilder()
    val text= if (ignoreSymbol) patternZh() else this
    if (single){
      // With divide and offset 5, the pair a,b yields "aa" then "bbb", which is five characters
      // per pair.
      text.toList().foreach(divide){ c,next,double->
          builder.append(c)

          /*对分塞字符数*/
          var divideLength=if(divide&&(double||offset>=4)) (offset-2)/2 else offset-1
          for (k in 0 until divideLength) {
              builder.append(c)
          }
          if(divide&&double&&offset>1){
              builder.append(next)
              divideLength=(offset-2)/2 + if((offset-2)%2!=0) 1 else 0
              for (k in 0 until divideLength) {
                  builder.append(next)
              }
          }
        }
    }else{
        val keys=text.getStrList(offset)
        for (k in keys) {
            // "abcde" with offset 2 gives "ababcdcde e ".
            builder.append(k).append(k)
        }
    }
    return builder.toString()
}

fun List<Char>.foreach(divide: Boolean, unit:(c:Char,next:Char,double:Boolean)->Unit) {
    var i=0
    while (i<size){
        val c=get(i)
        i++
        if (!divide||i>=size){
            unit.invoke(c,' ',false)
            continue
        }
        val next=get(i)
        i++
        unit.invoke(c,next,true)
    }
}

fun String.getStrList(perLength:Int): List<String> {
    // Ceiling division; an empty string yields no chunks.
    val size = if (length % perLength == 0) length / perLength else length / perLength + 1
    return this.getStrList(perLength, size)
}

fun String.getStrList(perLength:Int, size:Int): List<String> {
    val strList: MutableList<String> = ArrayList()
    for (i in 0 until size) {
        val str = substrings(i * perLength, i * perLength + perLength)
        strList.add(str)
    }
    return strList
}

fun String.substrings(f:Int, t:Int):String {
    if (f > this.length) {
        return ""
    }
    // Pads with spaces so the chunk is t-f characters wide.
    return if (t > this.length) {
        var str = this.substring(f, this.length)
        val length = t - this.length
        for (i in 0 until length) {
            str += " "
        }
        str
    } else {
        this.substring(f, t)
    }
}
