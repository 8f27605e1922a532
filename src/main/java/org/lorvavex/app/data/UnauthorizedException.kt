/*
 * IOException subtype with the fixed message "signed out" and no cause.
 */
package org.lorvavex.app.data

import java.io.IOException

class UnauthorizedException : IOException("signed out")
