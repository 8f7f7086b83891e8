/**
 * A source of the game's sound; AudioPlayer is the one there is.
 */
interface AudioSource
{
}
