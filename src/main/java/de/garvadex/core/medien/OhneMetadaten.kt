package de.garvadex.core.medien

import androidx.media3.common.util.UnstableApi
import androidx.media3.muxer.Muxer
import androidx.media3.muxer.MuxerException
import androidx.media3.transformer.DefaultMuxer
import com.google.common.collect.ImmutableList
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Muxer ohne Metadateneinträge: Metadaten, die der Transformer an den Muxer
 * übergibt, werden nicht geschrieben.
 */
@OptIn(UnstableApi::class)
internal object OhneMetadaten {
    /**
     * Liefert eine [Muxer.Factory] auf Basis des [DefaultMuxer], deren Muxer
     * keine Metadateneinträge schreiben.
     */
    fun fabrik(): Muxer.Factory {
        // One DefaultMuxer factory serves every muxer this factory creates.
        val delegate = DefaultMuxer.Factory()
        return object : Muxer.Factory {
            @Throws(MuxerException::class)
            override fun create(path: String): Muxer = ohneMetadaten(delegate.create(path))

            // This is forwarded unchanged, so the Transformer sees the same supported sample
            // formats as with DefaultMuxer.
            override fun getSupportedSampleMimeTypes(trackType: Int): ImmutableList<String> =
                delegate.getSupportedSampleMimeTypes(trackType)
        }
    }

    /**
     * Reicht alles an [muxer] durch bis auf [Muxer.addMetadataEntry], das verworfen wird.
     */
    private fun ohneMetadaten(muxer: Muxer): Muxer =
        Proxy.newProxyInstance(
            Muxer::class.java.classLoader,
            arrayOf(Muxer::class.java),
        ) { _, method, args ->
            when (method.name) {
                "addMetadataEntry" -> null
                "toString" -> "OhneMetadaten($muxer)"
                "equals" -> args?.firstOrNull() === muxer
                "hashCode" -> muxer.hashCode()
                else ->
                    try {
                        // args is null for methods without parameters.
                        method.invoke(muxer, *(args ?: emptyArray()))
                    } catch (e: InvocationTargetException) {
                        // Rethrow the muxer's own exception. InvocationTargetException is checked
                        // and not declared by Muxer, so the proxy would wrap it in
                        // UndeclaredThrowableException.
                        throw e.targetException
                    }
            }
        } as Muxer
}
