/*
 * Thrown by readAll past MAX_IMPORT_BYTES; IOException handlers also catch it.
 */
package com.aldavia.app.capture

import java.io.IOException

class PhotoTooLarge : IOException("Photo exceeds import limit")
