/*
 * Draws a small, fixed map tile for a product location and checks whether a pair of coordinates
 * can be shown on it. ProductMapThumbnail stacks a lite-mode map with one marker under a full-size
 * overlay that takes pointer input, and it hides the whole tile from accessibility services.
 * hasMapPoint is true only for non-null coordinates with latitude within ±90 and longitude within
 * ±180.
 */
package it.selvitro.customer.features.product

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomer

/**
 * Non-interactive map tile for a product thumbnail.
 *
 * Renders a lite-mode Google Map centred on the given point with a single
 * marker. Every gesture is disabled and a transparent overlay receives all
 * pointer events without consuming them, so the tile is display-only and never steals scroll from
 * the surrounding card.
 */
@Composable
fun ProductMapThumbnail(lat: Double, lng: Double, modifier: Modifier = Modifier) {
    // One shape feeds clip, background and border, so the map content, the fill and the outline
    // share the same corners.
    val shape = RoundedCornerShape(BkCustomer.Radius.tile)

    // clearAndSetSemantics with an empty block drops the semantics of every child, the map
    // included, so screen readers skip the tile entirely.
    Box(
        modifier = modifier
            .clip(shape)
            .background(BkColor.card2, shape)
            .border(1.dp, BkColor.line, shape)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        val location = LatLng(lat, lng)
        // The initializer runs only when the state is first remembered; the effect below moves the
        // camera and marker whenever the coordinates change.
        val cameraPositionState = rememberCameraPositionState { position = CameraPosition.fromLatLngZoom(location, 14f) }
        val markerState = rememberMarkerState(position = location)
        LaunchedEffect(lat, lng) {
            cameraPositionState.position = CameraPosition.fromLatLngZoom(location, 14f)
            markerState.position = location
        }
        val mapOptions = MapUiSettings(
            zoomControlsEnabled = false,
            scrollGesturesEnabled = false,
            zoomGesturesEnabled = false,
            tiltGesturesEnabled = false,
            rotationGesturesEnabled = false,
            compassEnabled = false,
            myLocationButtonEnabled = false,
            mapToolbarEnabled = false,
        )

        // Lite mode can only be chosen when the map is created, which is why it goes in the
        // options factory and not in uiSettings.
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = cameraPositionState,
            googleMapOptionsFactory = { GoogleMapOptions().liteMode(true).mapToolbarEnabled(false) },
            uiSettings = mapOptions,
            onMapClick = {},
            onMapLongClick = {},
        ) {
            // Returning true marks the marker click as handled, so the map's default reaction to a
            // marker tap does not run.
            Marker(
                state = markerState,
                onClick = { true },
            )
        }

        // Transparent overlay taking every pointer event above the map.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        // The loop ends only when the pointerInput coroutine is cancelled; changes
                        // are left unconsumed so parent scroll and click handlers still see them.
                        while (true) awaitPointerEvent()
                    }
                },
        )
    }
}

/**
 * True only when both coordinates are present and within geographic bounds.
 */
fun hasMapPoint(lat: Double?, lng: Double?): Boolean = lat != null && lng != null &&
    kotlin.math.abs(lat) <= 90.0 &&
    kotlin.math.abs(lng) <= 180.0
