/*
 * Stand-in for the LEGIC mobile SDK: a report about a reader seen nearby. The app only receives it
 * (and ignores it), so the stand-in carries nothing.
 */
package com.legic.mobile.sdk.api.types

class ReaderFoundReport
