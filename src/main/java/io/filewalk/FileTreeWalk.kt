/*
 * Lazily walks a file tree depth-first, yielding the root and everything beneath it with each
 * directory either before or after its entries. Each iterator() call starts a fresh FileIterator
 * whose stack holds one node per directory being walked: the top node hands out its next file, a
 * subdirectory it yields gets a node of its own pushed, and an exhausted node is popped. Only
 * directory nodes consult the filter, so a rejected directory is skipped together with all of its
 * contents.
 */
package io.filewalk

import java.io.File
import java.util.ArrayDeque

class FileTreeWalk(
    val root: File,
    val order: FileWalkDirection,
    val filter: ((File) -> Boolean)?,
) : Sequence<File> {

    override fun iterator(): Iterator<File> = FileIterator()

    abstract class FileNode(val file: File) {
        abstract fun next(): File?
    }

    inner class SingleFile(file: File) : FileNode(file) {
        var visited = false

        override fun next(): File? {
            if (visited) {
                return null
            }
            visited = true
            return file
        }
    }

    abstract class DirectoryNode(file: File) : FileNode(file)

    /** Returns the directory itself first, then its entries. */
    inner class TopDownDirectory(file: File) : DirectoryNode(file) {
        var visited = false
        var children: Array<File>? = null
        var childIndex = 0

        override fun next(): File? {
            if (!visited) {
                // A rejected directory returns null before visited is set, so the node is popped
                // and neither the directory nor its entries appear.
                if (filter != null && !filter.invoke(file)) {
                    return null
                }
                visited = true
                return file
            }

            val currentChildren = children
            if (currentChildren == null || childIndex < currentChildren.size) {
                if (currentChildren == null) {
                    // Listing happens on the call after the directory itself was returned; a null
                    // result, for an unreadable path or a non-directory, and an empty array both
                    // end the node.
                    children = file.listFiles()
                    if (children == null || children!!.isEmpty()) {
                        return null
                    }
                }

                return children!![childIndex++]
            }

            return null
        }
    }

    /** Returns the directory's entries first, then the directory itself. */
    inner class BottomUpDirectory(file: File) : DirectoryNode(file) {
        var selfVisited = false
        var children: Array<File>? = null
        var childIndex = 0
        var finished = false

        override fun next(): File? {
            // Runs once, on the first call: the filter check and the listing must happen before
            // anything is returned, because entries come out ahead of the directory itself.
            if (!finished && children == null) {
                if (filter != null && !filter.invoke(file)) {
                    return null
                }
                children = file.listFiles()
                // A null listing marks the node finished so it is not listed again, and the steps
                // below return just the directory.
                if (children == null) {
                    finished = true
                }
            }

            val currentChildren = children
            if (currentChildren != null && childIndex < currentChildren.size) {
                return currentChildren[childIndex++]
            }

            if (!selfVisited) {
                selfVisited = true
                return file
            }

            return null
        }
    }

    inner class FileIterator : AbstractIterator<File>() {
        val stack = ArrayDeque<FileNode>()

        init {
            // A root that is neither a directory nor a file, such as a missing path, yields an
            // empty sequence.
            when {
                root.isDirectory -> stack.push(nodeFor(root))
                root.isFile -> stack.push(SingleFile(root))
                else -> done()
            }
        }

        fun nodeFor(file: File): DirectoryNode {
            // Example, with a listing b.txt then c/, where c holds d.txt: TOP_DOWN yields a,
            // b.txt, c, d.txt and BOTTOM_UP yields b.txt, d.txt, c, a.
            return when (order) {
                FileWalkDirection.BOTTOM_UP -> BottomUpDirectory(file)
                FileWalkDirection.TOP_DOWN -> TopDownDirectory(file)
            }
        }

        override fun computeNext() {
            // Exhausted nodes are popped; a subdirectory other than the node's own file gets its own node.
            while (true) {
                val top = stack.peek()
                if (top == null) {
                    done()
                    return
                }
                val next = top.next()
                if (next == null) {
                    stack.pop()
                } else if (next == top.file || !next.isDirectory) {
                    setNext(next)
                    return
                } else {
                    // The subdirectory is not emitted here; its new node returns it later, first
                    // or last by order, and the equality with top.file then lets it through.
                    stack.push(nodeFor(next))
                }
            }
        }
    }
}
