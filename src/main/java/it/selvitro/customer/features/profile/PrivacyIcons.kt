/*
 * The small glyphs of the privacy and legal rows, drawn with the Material icon set at the size
 * and tint the rows pass.
 */
package it.selvitro.customer.features.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.DirectionsBus
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Every wrapper here passes null as the content description, so accessibility services treat the
 * glyph as decorative and the row's own text must carry its meaning.
 */
@Composable internal fun FaChartBar(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.BarChart, null, modifier, tint)
@Composable internal fun FaBell(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.Notifications, null, modifier, tint)
@Composable internal fun FaFileLines(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.Description, null, modifier, tint)
/**
 * The modifier and tint go straight to Icon, so the caller sets the size; without a size modifier,
 * Icon falls back to its default size.
 */
@Composable internal fun FaBus(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.DirectionsBus, null, modifier, tint)
@Composable internal fun FaShieldHalved(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.Shield, null, modifier, tint)
/**
 * Callers reach each glyph only through the function name, so changing the Material icon inside
 * changes the drawing and nothing else.
 */
@Composable internal fun FaCubes(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.ViewInAr, null, modifier, tint)
@Composable internal fun FaTrash(modifier: Modifier, tint: Color) = Icon(Icons.Outlined.Delete, null, modifier, tint)
