package com.common.features.offline.di

import app.offline.callhandlers.ErrorStreamHandler
import app.offline.download.DownloadSettings
import app.offline.engine.AssetEngine
import app.offline.engine.EngineStarter
import app.offline.engine.EngineStartup
import app.offline.engine.OfflinePlugin
import download.control.DownloadEngine
import download.control.EngineControllerImpl
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The offline feature's engine: the plug-in that drives the SDK, its start-up, the download engine
 * controller and the scope and error stream its handlers share.
 */
@get:JvmName("getModule")
val domainModule = module {
    single { DownloadSettings() }
    single { ErrorStreamHandler(get<DownloadSettings>()) }
    single<AssetEngine> { OfflinePlugin(androidContext()) }
    single<EngineStartup> { EngineStarter() }
    single<DownloadEngine> { EngineControllerImpl(get(), get<DownloadSettings>()) }
}
