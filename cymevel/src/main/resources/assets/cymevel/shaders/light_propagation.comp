#version 430 core
// Light propagation over padded chunk grids stacked along Z (grid_z voxels per chunk).
// Voxel index: chunk * (grid_x * grid_y * grid_z) + y * grid_x * grid_z + z * grid_x + x.
// pass_type 0: seed block light from emission; 1: spread it one step;
//           2: seed sky light down each column from the open top layer; 3: spread it one step.
layout(local_size_x = 6, local_size_y = 4, local_size_z = 8) in;

layout(std430, binding = 0) readonly buffer BlockData { int blockData[]; };
layout(std430, binding = 1) readonly buffer LightIn { int lightIn[]; };
layout(std430, binding = 2) writeonly buffer LightOut { int lightOut[]; };

uniform int grid_x;
uniform int grid_y;
uniform int grid_z;
uniform int chunk_count;
uniform int pass_type;

int voxelIndex(int chunk, int x, int y, int z) {
    return chunk * grid_x * grid_y * grid_z + y * grid_x * grid_z + z * grid_x + x;
}

int opacityAt(int index) { return (blockData[index] >> 16) & 0xF; }

void main() {
    int x = int(gl_GlobalInvocationID.x);
    int y = int(gl_GlobalInvocationID.y);
    int gz = int(gl_GlobalInvocationID.z);
    if (x >= grid_x || y >= grid_y || gz >= grid_z * chunk_count) return;
    int chunk = gz / grid_z;
    int z = gz % grid_z;

    if (pass_type == 2) {
        // One invocation per column walks it top-down; opacity 0 lets full sky light through.
        if (y != 0) return;
        int light = 15;
        for (int cy = grid_y - 1; cy >= 0; cy--) {
            int index = voxelIndex(chunk, x, cy, z);
            light = max(0, light - opacityAt(index));
            lightOut[index] = light;
        }
        return;
    }

    int index = voxelIndex(chunk, x, y, z);
    if (pass_type == 0) {
        lightOut[index] = blockData[index] & 0xF;
        return;
    }

    // Passes 1 and 3: the brighter of the voxel's own light and each neighbour's light less
    // max(1, the voxel's opacity), with neighbours taken inside the same chunk's grid only.
    int cost = max(1, opacityAt(index));
    int best = lightIn[index];
    ivec3 offsets[6] = ivec3[6](ivec3(1, 0, 0), ivec3(-1, 0, 0), ivec3(0, 1, 0),
                                ivec3(0, -1, 0), ivec3(0, 0, 1), ivec3(0, 0, -1));
    for (int i = 0; i < 6; i++) {
        ivec3 n = ivec3(x, y, z) + offsets[i];
        if (n.x < 0 || n.y < 0 || n.z < 0 || n.x >= grid_x || n.y >= grid_y || n.z >= grid_z) continue;
        best = max(best, lightIn[voxelIndex(chunk, n.x, n.y, n.z)] - cost);
    }
    lightOut[index] = best;
}
