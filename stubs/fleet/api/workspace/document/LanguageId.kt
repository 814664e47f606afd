// Stand-in for the host: language ids.
package fleet.api.workspace.document

data class LanguageId(val id: String)
