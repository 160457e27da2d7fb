// Stand-in for androidx.media3 (not served here): hands the data source factory to the player.
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DefaultHttpDataSource

class DefaultMediaSourceFactory(val dataSourceFactory: DefaultHttpDataSource.Factory)
