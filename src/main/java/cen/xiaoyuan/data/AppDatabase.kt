/*
 * Room database over the Article table, exposing TextDao for access.
 */
package cen.xiaoyuan.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Article::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun textDao(): TextDao
}
