package app.belvovia.inputmethod.core.store

/** 目录里的一个分区。 */
class CatalogSection(val group: String, val name: String, val items: List<String>)
