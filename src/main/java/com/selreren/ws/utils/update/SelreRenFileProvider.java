/*
 * Empty FileProvider subclass; all its behaviour comes from androidx FileProvider.
 */
package com.selreren.ws.utils.update;

import androidx.core.content.FileProvider;

public class SelreRenFileProvider extends FileProvider {
}
