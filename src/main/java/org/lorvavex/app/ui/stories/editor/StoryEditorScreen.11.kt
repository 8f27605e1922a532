package org.lorvavex.app.ui.stories.editor
