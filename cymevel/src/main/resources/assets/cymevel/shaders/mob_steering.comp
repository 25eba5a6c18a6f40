#version 430 core
// Steering for tracked mobs: each one's push away from the others closer than radius,
// stronger the closer they stand, its length capped at one block. Only X and Z are pushed.
layout(local_size_x = 64) in;

layout(std430, binding = 0) readonly buffer Positions { vec4 positions[]; };
layout(std430, binding = 1) writeonly buffer Pushes { vec4 pushes[]; };

uniform int mob_count;
uniform float radius;

void main() {
    int i = int(gl_GlobalInvocationID.x);
    if (i >= mob_count) return;
    vec2 self = positions[i].xz;
    vec2 push = vec2(0.0);
    for (int j = 0; j < mob_count; j++) {
        if (j == i) continue;
        vec2 away = self - positions[j].xz;
        float dist = length(away);
        if (dist >= radius) continue;
        // Mobs on the same spot are sent apart along an angle of their own.
        vec2 dir = dist > 1e-4 ? away / dist : vec2(cos(float(i) * 2.39996), sin(float(i) * 2.39996));
        push += dir * (radius - dist) / radius;
    }
    if (length(push) > 1.0) push = normalize(push);
    pushes[i] = vec4(push.x, 0.0, push.y, 0.0);
}
