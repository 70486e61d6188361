/*
 * An empty abstract class that declares no members or behaviour.
 */
package localization

abstract class BaseRepository
