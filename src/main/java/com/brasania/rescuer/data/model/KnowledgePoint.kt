/*
 * Room row in knowledge_point tying a name to a chapter through chapterId; an id of 0 lets Room
 * assign the key.
 */
package com.brasania.rescuer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

@Serializable
@Entity(tableName = "knowledge_point")
data class KnowledgePoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val chapterId: Long,
    val name: String
)
