package com.brasania.rescuer.domain

/** Eraser strategy. STROKE deletes whole strokes touched by the eraser path;
 *  PIXEL clips them along the path, leaving the non-erased portions as
 *  separate strokes inheriting tool/color/width. */
enum class EraserMode { STROKE, PIXEL }
