/*
 * Holds one task outcome value, which may be null.
 */
package tasks

class TaskResult(val value: Any?)
