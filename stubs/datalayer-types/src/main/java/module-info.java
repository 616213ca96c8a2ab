/**
 * Stand-in for the outside module datalayer.types: the library requires it but calls nothing in it.
 */
module datalayer.types {
}
