/*
 * Application subclass that gives the App base its level catalog, game configuration and ads
 * configuration, each built by a factory call that receives the context where one is needed.
 */
package com.talderix.easysudokuclassic.core

import android.content.Context
import app.ads2.AdConfig
import app.ads2.GameConfigFactory
import app.core.App
import app.settings.GameConfig
import app.settings.LevelCatalog
import ads.AdsConfig

class MyApp: App() {
    override fun createLevelContainer(): LevelCatalog = GameConfigFactory.createHelpItems()

    override fun createDiContainer(context: Context): GameConfig = GameConfigFactory.createConfig(context)

    override fun createAdsConfig(context: Context): AdsConfig = AdConfig.createConfig(context)
}
