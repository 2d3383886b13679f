package speed.raptor.util

/**
 * ANSI color extensions for console output.
 */

// Log color extensions
val String.red: String get() = "\u001B[91m$this\u001B[0m"      // Bright red, error
val String.green: String get() = "\u001B[92m$this\u001B[0m"      // Bright green
val String.yellow: String get() = "\u001B[93m$this\u001B[0m"      // Bright yellow, info
/**
 * Code 1 adds bold to bright yellow, which separates warnings from info lines.
 */
val String.lightYellow: String get() = "\u001B[1;93m$this\u001B[0m"  // Bold yellow, warning
val String.blue: String get() = "\u001B[94m$this\u001B[0m"      // Bright blue
val String.purple: String get() = "\u001B[95m$this\u001B[0m"      // Bright magenta
val String.gray: String get() = "\u001B[90m$this\u001B[0m"      // Dark gray, debug
val String.darkGreen: String get() = "\u001B[32m$this\u001B[0m"       // Standard green
