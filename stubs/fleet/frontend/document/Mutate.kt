// Stand-in for the host: document changes made in a change scope.
package fleet.frontend.document

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity

fun DocumentEntity.mutate(changeScope: ChangeScope, block: DocumentEntity.() -> Unit) = block()
