package org.lorvavex.app.data
