package com.example.pdfcomics.data.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's one preferences store; the delegate keeps a single instance per process, as DataStore
 * requires.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "reader_settings")
