/*
 * Three priority levels; ChannelContext uses DEFAULT when none is given.
 */
package priority

enum class Priority { DEFAULT, VERY_LOW, HIGHEST }
