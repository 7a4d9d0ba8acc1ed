/*
 * Gson type token for the special gift list, read as List<Present>.
 */
package com.evnolio.live.activity

import com.google.gson.reflect.TypeToken
import com.evnolio.live.present.bean.Present

class PresentSpecialListType : TypeToken<List<Present>>()
