// Python for the vellador blocks; vellador_audio is made in the script's preamble.
Blockly.Python['vellador_sound'] = function (block) {
  return 'vellador_audio.play(' + Blockly.Python.quote_(block.getFieldValue('list_sounds')) + ')\n';
};
