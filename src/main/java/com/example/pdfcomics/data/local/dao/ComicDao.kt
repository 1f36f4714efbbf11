package com.example.pdfcomics.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.pdfcomics.data.local.entity.ComicEntity
import kotlinx.coroutines.flow.Flow

// DAO(Data Access Object)接口，定义漫画书籍相关的数据库操作
// 该接口提供了对 comics 表的查询和更新方法，支持响应式数据流和一次性查询
@Dao
interface ComicDao {
    // 返回所有书籍，按最后阅读时间倒序排列（响应式）
    @Query("SELECT * FROM comics ORDER BY lastReadAt DESC")
    fun observeAll(): Flow<List<ComicEntity>>

    // 独立书库（folderId 为空），按最近阅读倒序
    @Query("SELECT * FROM comics WHERE folderId IS NULL ORDER BY lastReadAt DESC")
    fun observeRootBooks(): Flow<List<ComicEntity>>

    // 返回所有书籍的一次性列表（suspend 函数）
    @Query("SELECT * FROM comics ORDER BY lastReadAt DESC")
    suspend fun getAllOnce(): List<ComicEntity>

    // 按路径查询单本书籍；不存在时返回 null
    @Query("SELECT * FROM comics WHERE path = :path LIMIT 1")
    suspend fun findByPath(path: String): ComicEntity?

    // 查询某文件夹中的全部书籍
    @Query("SELECT * FROM comics WHERE folderId = :folderId")
    suspend fun getBooksInFolder(folderId: String): List<ComicEntity>

    // 某文件夹内的书籍（响应式）
    @Query("SELECT * FROM comics WHERE folderId = :folderId ORDER BY lastReadAt DESC")
    fun observeBooksInFolder(folderId: String): Flow<List<ComicEntity>>

    // 插入或替换策略：如果主键冲突则更新书籍信息
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(comic: ComicEntity)

    // 将书籍移入指定文件夹，或 folderId 为 null 移出文件夹
    @Query("UPDATE comics SET folderId = :folderId WHERE path = :path")
    suspend fun setFolder(path: String, folderId: String?)

    // 删除指定路径的书籍记录
    @Query("DELETE FROM comics WHERE path = :path")
    suspend fun delete(path: String)

    // 批量移入或移出文件夹（folderId 为 null 表示移出）
    @Query("UPDATE comics SET folderId = :folderId WHERE path IN (:paths)")
    suspend fun setFolderForPaths(paths: List<String>, folderId: String?)

    // 书架已不存在的书籍移回独立书库（folderId 置空）；无此类书籍时不改动任何行
    @Query("UPDATE comics SET folderId = NULL WHERE folderId IS NOT NULL AND folderId NOT IN (SELECT id FROM comic_folders)")
    suspend fun clearMissingFolders()
}
