package com.common.features.offline.di

import app.notification.NotificationStrings
import app.offline.drm.OfflineLicenseStore
import app.offline.engine.AssetIdHolder
import app.settings.OfflineSettingsStore
import app.settings.SettingsStore
import com.briridor.virtuososdk.client.Virtuoso
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * The offline feature's stores: the SDK client, its settings and licences, the notification
 * strings and the asset ids in flight.
 */
@get:JvmName("getModule")
val dataModule = module {
    single { Virtuoso(androidContext()) }
    single<SettingsStore> { OfflineSettingsStore(androidContext()) }
    single { OfflineLicenseStore(androidContext()) }
    single { NotificationStrings(androidContext()) }
    single { AssetIdHolder() }
}
