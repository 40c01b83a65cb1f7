// Stand-in for Options of the Youbora analytics library (com.npaw.youbora.lib6), which no
// registry serves. Written from this library's callers: only the members they use. It only holds
// the values it is given; nothing is sent anywhere. setContentCustomDimension1..20 are called by
// reflection, so they must stay public setters taking a String.
package com.npaw.youbora.lib6.plugin

class Options {
    var accountCode: String? = null
    var username: String? = null
    var isContentIsLive: Boolean? = null
    var appName: String? = null
    var appReleaseVersion: String? = null

    var contentTitle: String? = null
    var contentResource: String? = null
    var adResource: String? = null
    var program: String? = null
    var contentPackage: String? = null
    var contentSaga: String? = null
    var contentTvShow: String? = null
    var contentSeason: String? = null
    var contentEpisodeTitle: String? = null
    var contentChannel: String? = null
    var contentImdbId: String? = null
    var contentGracenoteId: String? = null
    var contentGenre: String? = null
    var contentLanguage: String? = null
    var contentCost: String? = null
    var contentPrice: String? = null

    var contentCustomDimension1: String? = null
    var contentCustomDimension2: String? = null
    var contentCustomDimension3: String? = null
    var contentCustomDimension4: String? = null
    var contentCustomDimension5: String? = null
    var contentCustomDimension6: String? = null
    var contentCustomDimension7: String? = null
    var contentCustomDimension8: String? = null
    var contentCustomDimension9: String? = null
    var contentCustomDimension10: String? = null
    var contentCustomDimension11: String? = null
    var contentCustomDimension12: String? = null
    var contentCustomDimension13: String? = null
    var contentCustomDimension14: String? = null
    var contentCustomDimension15: String? = null
    var contentCustomDimension16: String? = null
    var contentCustomDimension17: String? = null
    var contentCustomDimension18: String? = null
    var contentCustomDimension19: String? = null
    var contentCustomDimension20: String? = null
}
