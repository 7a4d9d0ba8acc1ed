/*
 * Gson type token for deserializing a list of Present objects.
 */
package com.evnolio.live.activity

import com.google.gson.reflect.TypeToken
import com.evnolio.live.present.bean.Present

class PresentGiftListToken : TypeToken<List<Present>>() {

}
