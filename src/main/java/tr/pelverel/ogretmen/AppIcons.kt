/*
 * Builds the app's 24x24 line icons as Compose ImageVectors, each drawn as one black stroked path
 * with width 2, round caps and joins, and no fill. The private icon helper runs a PathBuilder
 * block and wraps its nodes in that single path. The box and circle helpers are PathBuilder
 * extensions that append closed subpaths, so one icon can mix shapes with plain moves and lines.
 * The icons are vals of AppIcons, built when the object is first initialized.
 */
package tr.pelverel.ogretmen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// 24x24 çizgi ikon seti; ImageVector olarak elle yazılır.
private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // All subpaths from the block share this one path, so every shape in an icon gets the same
        // stroke; with fill null, closed shapes stay outlines.
        addPath(
            pathData = PathBuilder().apply(block).nodes,
            fill = null,
            fillAlpha = 1f,
            stroke = SolidColor(Color.Black),
            strokeAlpha = 1f,
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathFillType = DefaultFillType,
        )
    }.build()

/**
 * Appends a clockwise rounded rectangle with top-left corner (x, y), size w by h and corner radius
 * r; for box(3, 4, 9, 16, 2) it starts at (5, 4), runs to (10, 4) and arcs to (12, 6). The
 * straight edges keep their direction only while r is at most half of w and of h.
 */
private fun PathBuilder.box(x: Float, y: Float, w: Float, h: Float, r: Float) {
    moveTo(x + r, y)
    horizontalLineTo(x + w - r)
    arcTo(r, r, 0f, false, true, x + w, y + r)
    verticalLineTo(y + h - r)
    arcTo(r, r, 0f, false, true, x + w - r, y + h)
    horizontalLineTo(x + r)
    arcTo(r, r, 0f, false, true, x, y + h - r)
    verticalLineTo(y + r)
    arcTo(r, r, 0f, false, true, x + r, y)
    close()
}

/**
 * Draws the circle as two half arcs, from the left point to the right point and back, because an
 * arc whose end equals its start draws nothing.
 */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    moveTo(cx - r, cy)
    arcTo(r, r, 0f, true, true, cx + r, cy)
    arcTo(r, r, 0f, true, true, cx - r, cy)
    close()
}

object AppIcons {
    // Yansıt — yuvarlatılmış dikdörtgenden dışarı giden ok
    val Mirror = icon("yansit") {
        box(3f, 4f, 9f, 16f, 2f)
        moveTo(14f, 12f); horizontalLineTo(21f)
        moveTo(18f, 9f); lineTo(21f, 12f); lineTo(18f, 15f)
    }

    val Camera = icon("kamera") {
        moveTo(3f, 9f)
        arcTo(2f, 2f, 0f, false, true, 5f, 7f)
        horizontalLineTo(7.5f); lineTo(9f, 5f); horizontalLineTo(15f); lineTo(16.5f, 7f)
        horizontalLineTo(19f)
        arcTo(2f, 2f, 0f, false, true, 21f, 9f)
        verticalLineTo(17f)
        arcTo(2f, 2f, 0f, false, true, 19f, 19f)
        horizontalLineTo(5f)
        arcTo(2f, 2f, 0f, false, true, 3f, 17f)
        close()
        circle(12f, 13f, 3.5f)
    }

    val File = icon("dosya") {
        moveTo(14f, 3f); horizontalLineTo(7f)
        arcTo(2f, 2f, 0f, false, false, 5f, 5f); verticalLineTo(19f)
        arcTo(2f, 2f, 0f, false, false, 7f, 21f); horizontalLineTo(17f)
        // Here close draws the diagonal from (19, 8) back to (14, 3), which cuts off the folded
        // corner.
        arcTo(2f, 2f, 0f, false, false, 19f, 19f); verticalLineTo(8f); close()
        moveTo(14f, 3f); verticalLineTo(8f); horizontalLineTo(19f)
        moveTo(9f, 13f); horizontalLineTo(15f)
        moveTo(9f, 17f); horizontalLineTo(13f)
    }

    val Timer = icon("sayac") {
        circle(12f, 13.5f, 7.5f)
        moveTo(12f, 13.5f); verticalLineTo(9.5f)
        moveTo(10f, 3f); horizontalLineTo(14f)
        moveTo(19f, 6f); lineTo(20f, 7f)
    }

    val Zoom = icon("buyutec") {
        circle(10.5f, 10.5f, 6.5f)
        // The handle starts just outside the lens, since the circle's 45-degree point is about
        // (15.1, 15.1).
        moveTo(15.2f, 15.2f); lineTo(20f, 20f)
        moveTo(10.5f, 7.8f); verticalLineTo(13.2f)
        moveTo(7.8f, 10.5f); horizontalLineTo(13.2f)
    }

    val Power = icon("guc") {
        moveTo(12f, 3f); verticalLineTo(11f)
        moveTo(7.1f, 6.4f)
        // A large arc with sweep false runs from (7.1, 6.4) around the bottom to (16.9, 6.4),
        // leaving a gap at the top for the stem.
        arcTo(8f, 8f, 0f, true, false, 16.9f, 6.4f)
    }

    // Sunum — ayaklı sunum perdesi
    val Slides = icon("sunum") {
        moveTo(3f, 4f); horizontalLineTo(21f)
        box(4f, 4f, 16f, 11f, 1f)
        moveTo(12f, 15f); verticalLineTo(18f)
        moveTo(8f, 21f); lineTo(12f, 18f); lineTo(16f, 21f)
    }

    val Board = icon("tahta") {
        box(3f, 4f, 18f, 12f, 1.5f)
        moveTo(8f, 20f); lineTo(10f, 16f)
        moveTo(16f, 20f); lineTo(14f, 16f)
        moveTo(7f, 9f); lineTo(10f, 12f); lineTo(14f, 8f)
    }

    val Qr = icon("qr") {
        box(3f, 3f, 7f, 7f, 1f)
        box(14f, 3f, 7f, 7f, 1f)
        box(3f, 14f, 7f, 7f, 1f)
        moveTo(14f, 14f); horizontalLineTo(17f)
        // A segment only 0.01 long shows as a round dot because of the round line cap.
        moveTo(20f, 14f); verticalLineTo(14.01f)
        moveTo(14f, 17.5f); verticalLineTo(21f)
        moveTo(17.5f, 17.5f); horizontalLineTo(21f); verticalLineTo(21f); horizontalLineTo(17.5f)
    }

    val Touch = icon("dokunma") {
        moveTo(9f, 11f); verticalLineTo(5.5f)
        arcTo(1.5f, 1.5f, 0f, false, true, 12f, 5.5f); verticalLineTo(11f)
        moveTo(12f, 10f); arcTo(1.5f, 1.5f, 0f, false, true, 15f, 10f); verticalLineTo(11f)
        moveTo(15f, 10.5f); arcTo(1.5f, 1.5f, 0f, false, true, 18f, 10.5f); verticalLineTo(15f)
        arcTo(6f, 6f, 0f, false, true, 12f, 21f); horizontalLineTo(11.5f)
        arcTo(5f, 5f, 0f, false, true, 7.6f, 19.1f)
        lineTo(5f, 15.5f)
        arcTo(1.5f, 1.5f, 0f, false, true, 7.3f, 13.6f)
        lineTo(9f, 15f)
    }

    // Ses — hoparlör ve ses dalgaları
    val Sound = icon("ses") {
        moveTo(4f, 9f); horizontalLineTo(8f); lineTo(13f, 5f)
        verticalLineTo(19f); lineTo(8f, 15f); horizontalLineTo(4f); close()
        moveTo(16.5f, 9f); arcTo(4f, 4f, 0f, false, true, 16.5f, 15f)
        moveTo(19f, 6.5f); arcTo(8f, 8f, 0f, false, true, 19f, 17.5f)
    }

    val Privacy = icon("gizlilik") {
        moveTo(3f, 12f)
        // Four cubic curves trace an eye outline that is symmetric about (12, 12).
        curveTo(5.5f, 7.5f, 8.5f, 5.5f, 12f, 5.5f)
        curveTo(15.5f, 5.5f, 18.5f, 7.5f, 21f, 12f)
        curveTo(18.5f, 16.5f, 15.5f, 18.5f, 12f, 18.5f)
        curveTo(8.5f, 18.5f, 5.5f, 16.5f, 3f, 12f)
        close()
        circle(12f, 12f, 2.5f)
        moveTo(4f, 20f); lineTo(20f, 4f)
    }

    // Ay — hilal
    val Moon = icon("ay") {
        moveTo(20f, 14.5f)
        // The outer large arc of radius 8 and the smaller inner arc back to the start together
        // enclose the crescent.
        arcTo(8f, 8f, 0f, true, true, 9.5f, 4f)
        arcTo(6.5f, 6.5f, 0f, false, false, 20f, 14.5f)
        close()
    }

    val Wifi = icon("wifi") {
        moveTo(2.5f, 9f)
        arcTo(14f, 14f, 0f, false, true, 21.5f, 9f)
        moveTo(5.5f, 12.5f)
        arcTo(9f, 9f, 0f, false, true, 18.5f, 12.5f)
        moveTo(8.5f, 16f)
        arcTo(4.5f, 4.5f, 0f, false, true, 15.5f, 16f)
        // Another 0.01 segment, shown as a dot below the three arcs.
        moveTo(12f, 19.5f); verticalLineTo(19.51f)
    }
}
