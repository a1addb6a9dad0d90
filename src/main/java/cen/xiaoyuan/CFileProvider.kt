/*
 * Empty FileProvider subclass, so all of its file-sharing behavior comes unchanged from the
 * androidx FileProvider.
 */
package cen.xiaoyuan

import androidx.core.content.FileProvider

class CFileProvider : FileProvider() {

}
