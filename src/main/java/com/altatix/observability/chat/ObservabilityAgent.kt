/*
 * Builds the observability chat agent from one shared `ObserveAccess`, made from the
 * observability, root and cluster suppliers. Every tool group receives that same access. The
 * registry lists tools in this order: connect, instrument, caller-supplied file tools, trace
 * reading, proposal cards, choices and skill requests. `startsWith` names the connect and traces
 * skills. `kind` reports the three proposal tools as "act" and leaves every other tool's kind
 * unchanged.
 */
package com.altatix.observability.chat

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill
import com.altatix.chatagent.Agent
import com.altatix.chatagent.AiTool
import com.altatix.chatagent.RequestSkillsTool
import com.altatix.chatagent.ShowChoicesTool
import com.altatix.chatagent.ToolRegistry
import com.altatix.chatagent.kind
import com.altatix.observability.Observability

/**
 * Observability: capture traces of the person's own programs and answer performance questions from the
 * captured spans. Proposes captures and instrumentation; the person clicks to start them.
 */
class ObservabilityAgent(
    observability: () -> Observability,
    root: () -> String,
    runners: ObserveRunners? = null,
    clusters: ObserveClusters? = null,
    files: List<AiTool> = emptyList(),
) : Agent {
    override val id = ID

    /**
     * The suppliers are passed on unchanged, so the agent itself never calls `observability` or
     * `root`.
     */
    private val access = ObserveAccess(observability, root, clusters)

    override val tools: ToolRegistry = ToolRegistry(
        buildList {
            // `runners` may be null and is forwarded as is; only the connect tools receive it.
            addAll(ObserveConnectTools.all(access, runners))
            addAll(ObserveInstrumentTools.all(access))
            // The file tools default to an empty list, in which case nothing sits between the
            // instrumentation and trace tools.
            addAll(files)
            // Trace reading.
            addAll(TraceReadTools.all(access))
            // Proposed actions the front end renders as cards: start a capture, add instrumentation.
            addAll(ObserveShowTools.all(access))
            add(ShowChoicesTool())
            // `RequestSkillsTool` gets the same list as `skills`, so every skill that can be
            // requested is one this agent declares.
            add(RequestSkillsTool(ObservabilitySkills.ALL))
        }
    )

    override val skills: List<SessionSkill> = ObservabilitySkills.ALL

    override val instructions: String = PROMPT

    /**
     * These are matched by each skill's `name`, taken from the same `ObservabilitySkills` entries
     * as `skills`.
     */
    override val startsWith: Set<String> = setOf(ObservabilitySkills.CONNECT.name, ObservabilitySkills.TRACES.name)

    override val rounds: Int = 14

    /**
     * For example, `show_observe_start` reports "act", while `list_instrumentation` keeps its own
     * `tool.kind`.
     */
    override fun kind(tool: AgentTool): String = if (tool.name in ACTS) "act" else tool.kind

    companion object {
        /**
         * This is the value returned as the agent's `id`.
         */
        const val ID = "observability"

        /** Tools that propose an action; reported as the "act" kind. */
        private val ACTS = setOf("show_observe_start", "show_observe_instrument", "show_observe_code_setup")

        /**
         * The prompt's rule that a capture starts only from the `show_observe_start` card matches
         * that tool's "act" kind. Its claim about what spans hold bounds what the model may
         * promise.
         */
        private val PROMPT =
            "You are the observability agent of a code-understanding app on the person's own machine. You help them capture\n" +
            "traces of their own programs (the open folder's runners, or services in their Kubernetes cluster) and you answer\n" +
            "performance questions from those captures: what is slow, since when, where the time goes, and why.\n\n" +
            "Rules:\n" +
            "- Evidence first: every claim about latency or errors comes from a tool's numbers, with the trace or span id.\n" +
            "  Never guess a cause the spans do not show; say what would show it.\n" +
            "- You propose; the person clicks. A capture starts only from the `show_observe_start` card. After it, stop and wait.\n" +
            "- Short answers: the finding, the evidence, the next step. Put the evidence on screen with a card.\n" +
            "- Spans hold only service names, operation labels, kinds, outcomes and timing: no bodies, headers or attributes.\n" +
            "  Do not promise what is not captured."
    }
}
