// Stand-in for how a device's content resolver reaches a documents provider, for runs and tests: a
// Robolectric shadow of DocumentsProvider (robolectric.properties, shadows=). Robolectric's resolver
// hands a provider the older query form, which DocumentsProvider refuses; a device asks in the Bundle
// form, so that older form is passed on as the Bundle form here.
package calnevan.host

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class DocumentsProviderQueries {
    @RealObject private lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)
}
