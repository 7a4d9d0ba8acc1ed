/*
 * Declares LCPMDriveMallActivityKt as an empty class with no members.
 */
package com.evnolio.live.activity

class LCPMDriveMallActivityKt
