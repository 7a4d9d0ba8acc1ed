/*
 * Gson type token for reading a JSON array as List<Present>.
 */
package com.evnolio.live.activity

import com.google.gson.reflect.TypeToken
import com.evnolio.live.present.bean.Present

class PresentGiftListType : TypeToken<List<Present>>()
