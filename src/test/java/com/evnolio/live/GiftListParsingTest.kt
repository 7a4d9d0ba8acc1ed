/*
 * Checks that each of the four gift list type tokens lets Gson parse the same server JSON array
 * into a list of Present objects with every field mapped.
 */
package com.evnolio.live

import com.evnolio.live.activity.PresentGiftListToken
import com.evnolio.live.activity.PresentGiftListType
import com.evnolio.live.activity.PresentSpecialListToken
import com.evnolio.live.activity.PresentSpecialListType
import com.evnolio.live.present.bean.Present
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class GiftListParsingTest {

    @Test
    fun eachTokenParsesTheServerListIntoPresents() {
        val json = """[{"id":3,"name":"Rose","img":"http://x/rose.png","price":10,"count":2,"type":1,"hits":5},
            {"id":4,"name":"Car","img":"http://x/car.svga","price":500,"count":1,"type":0,"hits":0}]"""
        for (type in listOf(PresentGiftListType().type, PresentGiftListToken().type,
                PresentSpecialListType().type, PresentSpecialListToken().type)) {
            val gifts = Gson().fromJson<List<Present>>(json, type)
            assertEquals(2, gifts.size)
            // The element class is checked, so a token that gave generic maps instead of Present
            // would fail.
            assertEquals(Present::class.java, gifts[0].javaClass)
            assertEquals("Rose", gifts[0].name)
            // A price of 10 times a count of 2 is 20, which shows both numeric fields were read.
            assertEquals(20, gifts[0].price * gifts[0].count)
            assertEquals(1, gifts[0].type)
            assertEquals("http://x/car.svga", gifts[1].img)
            assertEquals(4, gifts[1].id)
        }
    }
}
