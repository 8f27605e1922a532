/*
 * Defines ready-made item lambdas for a lazy search list: three loading rows that each show
 * LoadingLine, one "nothing found" message and two apps footer notes. Because each lambda is
 * stored once as an object val, callers pass the same instance on every use.
 */
package org.lorvavex.app.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * `GlobalSearchScreen` listesinde kullanılan, durum yakalamayan öğe lambdaları.
 */
object GlobalSearchListItems {

    /**
     * loadingItem1, loadingItem2 and loadingItem3 have identical bodies, but each is a separate
     * lambda instance.
     */
    val loadingItem2: @Composable LazyItemScope.() -> Unit = @Composable { LoadingLine() }

    val loadingItem3: @Composable LazyItemScope.() -> Unit = @Composable { LoadingLine() }

    val nothingFoundItem: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Only this item in the object carries a testTag, so UI tests can find the
            // empty-result row by "gsearch.found.empty".
            Text(
                text = stringResource(R.string.gsearch_nothing),
                style = FalconType.subheadline,
                color = Falcon.colors.chatsTextSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .testTag("gsearch.found.empty"),
            )
        }

    val loadingItem1: @Composable LazyItemScope.() -> Unit = @Composable { LoadingLine() }

    val appsFooterItem2: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // The footer note uses footnote style with 12dp vertical padding, slightly more than
            // the 10dp on the empty message.
            Text(
                text = stringResource(R.string.gsearch_apps_footer),
                style = FalconType.footnote,
                color = Falcon.colors.chatsTextSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }

    val appsFooterItem1: @Composable LazyItemScope.() -> Unit =
        @Composable {
            // Same text, style and padding as appsFooterItem2; changing one footer does not change
            // the other.
            Text(
                text = stringResource(R.string.gsearch_apps_footer),
                style = FalconType.footnote,
                color = Falcon.colors.chatsTextSecondary,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
}
