/*
 * Hilt bindings that build the app's Room database once for the singleton component and hand its
 * DAO to whoever injects TextDao.
 */
package cen.xiaoyuan.di

import android.content.Context
import androidx.room.Room
import cen.xiaoyuan.data.AppDatabase
import cen.xiaoyuan.data.TextDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Singleton scope means every injection shares one database instance, backed by the file
     * "article.db".
     */
    @Provides
    @Singleton
    fun database(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, "article.db").build()

    /**
     * This provider is unscoped, so each injection calls db.textDao() again on the shared
     * database.
     */
    @Provides
    fun textDao(db: AppDatabase): TextDao = db.textDao()
}
