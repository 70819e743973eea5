package com.altatix.observability.chat

import com.altatix.client.observability.SpanView

/**
 * A trace turned from a flat list of spans into the shape it is: parents that wait on children, and
 * the children that did the work.
 */
class TraceTree(spans: List<SpanView>) {

  /** One span, placed in the tree. */
  class Node(val span: SpanView) {
    val start: Long = span.startNs.toLong()

    /** A span whose end is recorded before its start gets zero duration, not a negative one. */
    val end: Long = maxOf(start, span.endNs.toLong())
    val duration: Long get() = end - start
    val key: String get() = "${span.service} \u00b7 ${span.operation}"

    /**
     * Only the exact status "ERROR" counts as a failure.
     */
    val error: Boolean get() = span.status == "ERROR"

    val children: MutableList<Node> = mutableListOf()
    var parent: Node? = null

    /** Time this span spends doing its own work, with what its children did over it removed. */
    var self: Long = 0

    /** This span and everything under it. */
    var size: Int = 1

    /** On the critical path from the first root. See [markCritical]. */
    var critical: Boolean = false
  }

  /**
   * Spans sharing a spanId collapse to one node, and the last one in the list wins.
   */
  val nodes: Map<String, Node> = spans.associate { it.spanId to Node(it) }

  /**
   * The trace starts when its first span does and ends when its last one ends - no matter which
   * branch holds either.
   */
  val start: Long = nodes.values.minOfOrNull { it.start } ?: 0
  /**
   * With no spans, the trace starts and ends at zero.
   */
  val end: Long = nodes.values.maxOfOrNull { it.end } ?: 0

  val roots: List<Node>

  init {
    for (n in nodes.values) {
      val parentId = n.span.parentSpanId ?: continue
      // A parent id that isn't in this trace leaves the span without a parent, so it becomes a
      // root and its line reports the parent as not observed.
      val parent = nodes[parentId] ?: continue
      // A span naming itself for a parent is a cycle, and the walks below follow parents.
      if (parent === n) continue
      n.parent = parent
      parent.children.add(n)
    }
    // The spanId tie-break keeps the order the same from one run to the next when two spans start
    // at the same nanosecond.
    val byStart = compareBy<Node>({ it.start }, { it.span.spanId })
    nodes.values.forEach { it.children.sortWith(byStart) }

    // A span whose parent was never observed is a root - collection lost its parent, which is the
    // first question to ask, and hiding it would hide the loss.
    val found = mutableListOf<Node>()
    val seen = HashSet<Node>()
    nodes.values.filter { it.parent == null }.sortedWith(byStart).forEach {
      found.add(it)
      visit(seen, it)
    }
    // Whatever no root reaches hangs in a cycle of parents: cut it loose at its earliest span.
    for (n in nodes.values.sortedWith(byStart)) {
      if (n !in seen) {
        n.parent?.children?.remove(n)
        n.parent = null
        found.add(n)
        // Visiting from the cut node marks the rest of its cycle as seen, so each cycle is cut
        // only once, at its earliest span.
        visit(seen, n)
      }
    }
    // Roots that start together put the longest first, so the first root, which seeds the critical
    // path, is the widest one.
    roots = found.sortedWith(compareBy<Node>({ it.start }, { -it.duration }, { it.span.spanId }))

    // Sizes and self-times need every child measured first, so walk bottom-up.
    for (n in postorder()) {
      n.size = 1 + n.children.sumOf { it.size }
      n.self = n.duration - covered(n)
    }

    roots.firstOrNull()?.let { markCritical(it) }
  }

  /** Each span once, under the root it reaches, in the order to compute them. */
  private fun postorder(): List<Node> {
    val visited = ArrayList<Node>(nodes.size)
    val stack = ArrayDeque<Node>(roots)
    while (stack.isNotEmpty()) {
      val node = stack.removeLast()
      visited.add(node)
      for (child in node.children) stack.addLast(child)
    }
    // In a depth-first order every node comes before all of its descendants, so reversing it puts
    // each child ahead of its parent.
    return visited.asReversed()
  }

  /** Wall-clock time in [n]'s own interval that at least one of its children was also running in. */
  private fun covered(n: Node): Long {
    var total = 0L
    var from = Long.MIN_VALUE
    var to = Long.MIN_VALUE
    // Example: a parent at 0–100 with children at 10–40, 30–60 and 80–120 is covered over 10–60
    // and 80–100, which is 70, so its self is 30.
    for (child in n.children.sortedBy { it.start }) {
      val s = child.start.coerceIn(n.start, n.end)
      val e = child.end.coerceIn(n.start, n.end)
      when {
        // On the first child, from and to are both Long.MIN_VALUE, so this adds zero.
        s > to -> { // a gap: close the interval we were counting
          total += to - from
          from = s
          to = e
        }
        e > to -> to = e
      }
    }
    if (from != Long.MIN_VALUE) total += to - from
    return total
  }

  /**
   * The spans the trace could not have finished without, measured in wall-clock time.
   *
   * Walks greedily: at each span, falls through to the latest-ending child that finished before
   * the previous pick started.
   */
  private fun markCritical(root: Node) {
    val stack = ArrayDeque<Node>(listOf(root))
    while (stack.isNotEmpty()) {
      val n = stack.removeLast()
      n.critical = true
      var boundary = n.end
      // The first child taken is always the latest-ending one. Its clipped end never passes n.end.
      for (child in n.children.sortedByDescending { minOf(it.end, n.end) }) {
        // Example: a parent at 0–100 with A at 60–100, B at 10–70 and C at 0–50 marks A, skips B
        // because it ends at 70, after A's start at 60, and then marks C.
        if (minOf(child.end, n.end) <= boundary) {
          stack.addLast(child)
          boundary = child.start
        }
      }
    }
  }

  /**
   * The unit the views below are built from: one span that earns its own line, or a fold of several
   * that are the same thing many times over. Both keep their real place in time; folding is only
   * allowed to change how many lines the truth takes.
   */
  sealed interface Item {
    /** For laying these out the way the trace ran. */
    val start: Long

    /** For deciding which are worth opening. */
    val weight: Long
    val critical: Boolean
  }

  data class Single(val node: Node) : Item {
    override val start get() = node.start
    override val weight get() = node.duration
    override val critical get() = node.critical
  }

  /** Sibling spans that are the same thing, repeated. See [FOLD] for the runs worth folding. */
  data class Fold(val nodes: List<Node>) : Item {
    override val start get() = nodes.minOf { it.start }
    override val weight get() = nodes.sumOf { it.duration }
    override val critical get() = nodes.any { it.critical }
  }

  /**
   * The children of a node as it reads: repeats folded (service, operation, kind together - three
   * is a pattern, two is nothing), the rest one by one, in the order the trace ran them.
   */
  fun items(node: Node): List<Item> = items(node.children)

  /**
   * groupBy keeps first-seen order and sortedBy is stable, so items that start together keep the
   * children's order.
   */
  private fun items(children: List<Node>): List<Item> = children
    .groupBy { Triple(it.span.service, it.span.operation, it.span.kind) }
    .values
    .flatMap { group ->
      if (group.size >= FOLD) listOf(Fold(group)) else group.map { Single(it) }
    }
    .sortedBy { it.start }

  /**
   * The tree under [focus] (or the whole trace), budgeted in printed lines. Past the budget only
   * critical spans are opened; the others stay closed with the call that reads what is below them.
   */
  fun render(focus: String? = null, page: Int = 1, budget: Int = BUDGET): String {
    // An unknown focus id fails instead of quietly falling back to the whole trace.
    val top = focus?.let { nodes[it] ?: throw IllegalArgumentException("There is no span $it in this trace.") }
    val lines = mutableListOf<String>()
    if (top != null) {
      val ancestors: String = generateSequence(top.parent) { it.parent }.toList().asReversed()
        .joinToString(" \u203a ") { it.key }
      lines.add("Subtree of span ${top.span.spanId}" +
        (if (ancestors.isEmpty()) " (a root)" else " under $ancestors") + ":")
    }

    val stack = ArrayDeque<Pair<Item, Int>>()
    val topItems: List<Item> = if (top != null) listOf(Single(top)) else roots.map { Single(it) }
    // The stack pops last-in first, so pushing in reverse prints in order.
    for (item in topItems.asReversed()) stack.addLast(item to 0)
    while (stack.isNotEmpty()) {
      val (item, depth) = stack.removeLast()
      val indent = "  ".repeat(depth)
      when (item) {
        is Fold -> lines.add(indent + fold(item))
        is Single -> {
          val n = item.node
          // Critical spans open even past the budget. The others open only while fewer lines than
          // the budget have been printed.
          val opened = n.children.isNotEmpty() && (n.critical || lines.size < budget)
          lines.add(indent + line(n) + when {
            n.children.isEmpty() -> ""
            opened -> ""
            else -> " \u00b7 ${n.size - 1} spans below: read_trace span=${n.span.spanId}"
          })
          if (opened) {
            val below = items(n)
            // Only the reference point is paged; everything under it shows its first page.
            val effectivePage = if (n === top || (top == null && n.parent == null)) page else 1
            val ranked = below.sortedByDescending { it.weight }
              .drop((effectivePage - 1) * CHILDREN)
              .take(CHILDREN)
            // On the first page, critical children are always shown, even beyond CHILDREN, and
            // distinct drops the ones the ranking already took.
            val bounded = if (effectivePage == 1)
              (ranked + below.filter { it.critical }).distinct() else ranked
            val sibs = bounded.toSet()
            // Overflow is everything ranked after this page's start that isn't shown, so the hint
            // covers all later pages, not just the next one.
            val overflow = below.sortedByDescending { it.weight }
              .drop((effectivePage - 1) * CHILDREN)
              .filter { it !in sibs }
            val tail = mutableListOf<String>()
            if (effectivePage > 1) tail.add(indent + "  (children page $effectivePage, ranked by duration)")
            if (overflow.isNotEmpty()) {
              // A Fold counts every span in its members' subtrees. A Single counts its own
              // subtree.
              val spans = overflow.sumOf { if (it is Fold) it.nodes.sumOf { node -> node.size } else (it as Single).node.size }
              tail.add(indent +
                "  \u2026 ${overflow.size} more children ($spans spans), each at most ${ObserveText.duration(overflow.maxOf { it.weight })}: " +
                "read_trace span=${n.span.spanId} page=${effectivePage + 1}")
            }
            // Tail lines are pushed before the children, so they print after all of them. Their
            // indent is already in the text, and the depth is ignored for them.
            for (p in tail.asReversed()) stack.addLast(Line(p) to (depth + 1))
            for (child in bounded.sortedBy { it.start }.asReversed()) stack.addLast(child to (depth + 1))
          }
        }
        is Line -> lines.add(item.text)
      }
    }
    return lines.joinToString("\n")
  }

  private data class Line(val text: String) : Item {
    override val start get() = 0L
    override val weight get() = 0L
    override val critical get() = false
  }

  private fun line(n: Node): String {
    val b = StringBuilder()
    b.append(if (n.critical) "* " else "- ")
    b.append(n.key).append(" [").append(n.span.kind).append(']')
    if (n.error) b.append(" ERROR")
    b.append(" +").append(ObserveText.duration(n.start - start)).append(' ')
      .append(ObserveText.duration(n.duration))
    if (n.children.isNotEmpty()) b.append(" (self ").append(ObserveText.duration(n.self)).append(')')
    b.append(" #").append(n.span.spanId)
    if (n.parent == null && n.span.parentSpanId != null)
      b.append(" (parent ").append(n.span.parentSpanId).append(" not observed)")
    return b.toString()
  }

  /**
   * The group's wall-clock footprint: when it starts, how long it ran in all, which single call was
   * the slowest, what its own work came to, who failed, and how many spans lie below them.
   */
  private fun fold(group: Fold): String {
    val b = StringBuilder()
    val first = group.nodes.first()
    val total = group.weight
    val worst = group.nodes.maxBy { it.duration }
    val running = union(group.nodes)
    b.append(if (group.critical) "* \u00d7 " else "- \u00d7 ").append(group.nodes.size)
      .append(' ').append(first.key).append(" [").append(first.span.kind).append(']')
    b.append(" from +").append(ObserveText.duration(group.start - start))
    b.append(": ").append(ObserveText.duration(total)).append(" total, max ").append(ObserveText.duration(worst.duration))
    b.append(", self ")
    // Each span's self is the work it did on its own, without what its children covered.
    b.append(ObserveText.duration(group.nodes.sumOf { it.self }))
    // Compares how long any member was running with the sum of their durations. For example, three
    // 10 ms calls back to back give 30 against 30, so they read "one after another". All three at
    // once give 10 against 30, so they read "overlapping".
    b.append(when { running * 10 >= total * 9 -> ", one after another"
                    running * 2 <= total -> ", overlapping"
                    else -> ", partly overlapping" })
    val failed = group.nodes.count { it.error }
    if (failed > 0) b.append(", ").append(failed).append(" ERROR")
    b.append(" \u00b7 slowest #").append(worst.span.spanId)
    val below = group.nodes.sumOf { it.size - 1 }
    if (below > 0) b.append(" \u00b7 ").append(below).append(" spans below them")
    return b.toString()
  }

  /** How long at least one of [nodes] was running. */
  private fun union(nodes: List<Node>): Long {
    var total = 0L
    var from = Long.MIN_VALUE
    var to = Long.MIN_VALUE
    for (n in nodes.sortedBy { it.start }) {
      when {
        n.start > to -> {
          if (from != Long.MIN_VALUE) total += to - from
          from = n.start
          to = n.end
        }
        n.end > to -> to = n.end
      }
    }
    if (from != Long.MIN_VALUE) total += to - from
    return total
  }

  /** Self summed per service, largest first. */
  fun selfByService(): List<Pair<String, Long>> = nodes.values
    .groupBy { it.span.service }
    .map { (service, ns) -> service to ns.sumOf { it.self } }
    .sortedByDescending { it.second }

  fun topSelf(count: Int): List<Node> = nodes.values.sortedByDescending { it.self }.take(count)

  fun criticalPath(): List<Node> = nodes.values.filter { it.critical }.sortedBy { it.start }

  fun path(n: Node): String =
    generateSequence(n) { it.parent }.toList().asReversed().joinToString(" \u203a ") { it.key }

  // MARK: - Internals

  private fun visit(seen: HashSet<Node>, from: Node) {
    val stack = ArrayDeque<Node>(listOf(from))
    while (stack.isNotEmpty()) {
      val n = stack.removeLast()
      if (seen.add(n)) for (c in n.children) stack.addLast(c)
    }
  }

  companion object {
    /** From this many siblings that are the same thing, the repetition is the information. */
    const val FOLD = 3
    /** One reference point's children in one call. More comes back only when asked for. */
    const val CHILDREN = 30
    /** Lines printed per response before only critical spans are still opened. */
    const val BUDGET = 100
  }
}
